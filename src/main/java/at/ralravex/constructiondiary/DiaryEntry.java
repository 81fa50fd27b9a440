/*
 * Holds only a construction diary ID, read and written through a public getter and setter.
 */
package at.ralravex.constructiondiary;

public class DiaryEntry {

    private long myConstructionDiaryID;

   public long getConstructionDiaryID() {
        return myConstructionDiaryID;
   }

   public void setConstructionDiaryID(long value) {
       myConstructionDiaryID = value;
   }

}
