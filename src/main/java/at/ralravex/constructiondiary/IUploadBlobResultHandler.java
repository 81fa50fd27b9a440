/*
 * Callback for upload tasks: OnResult receives the task ID and response bytes.
 */
package at.ralravex.constructiondiary;

public interface IUploadBlobResultHandler {
    int TASK_REQUEST_CATALOG = 1;
    int TASK_SEND_DIARYREPORT = 2;
    int TASK_CHECK_CONNECTION = TASK_SEND_DIARYREPORT;
    void OnResult(int nTaskId, byte[] result);
}
