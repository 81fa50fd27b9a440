package at.ralravex.constructiondiary;

/**
 * One entry of a "dataobjectcollection": a server object with its ID, label and namespace.
 */
public class DataObjectInfo extends BaseObject {

    private String myNamespace;

    String getNamespace() {
        return myNamespace;
    }

    void setNamespace(String value) {
        myNamespace = value;
    }
}
