package iu.ducret.MicrobeJ;

/**
 * Receives the paths of files dropped through a FileDropper.
 */
public interface DropperListener {

    /**
     * All the paths of one drop arrive in a single call.
     */
    public void loadFile(String[] paths);

    public void setStatus(String status);
}
