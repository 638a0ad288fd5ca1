package iu.ducret.MicrobeJ;

/**
 * An object whose edit model can be read as rows of strings and set back from them.
 */
public interface EditItem {

    public String[][] getEditModel();

    /**
     * in holds the edited strings that are set back into the object.
     */
    public void setEditModel(String[] in);
}
