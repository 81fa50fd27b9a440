package at.ralravex.constructiondiary;

/**
 * An object of the MobileCubes server, known by its ID and shown by its label.
 */
class BaseObject {

    private long myID;
    private String myLabel;

    long getID() {
        return myID;
    }

    void setID(long value) {
        myID = value;
    }

    String getLabel() {
        return myLabel;
    }

    void setLabel(String value) {
        myLabel = value;
    }
}
