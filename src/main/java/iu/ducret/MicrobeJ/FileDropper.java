/*
 * Turns a drop of a file list, or of one text taken as a single file path, into absolute paths and
 * passes them all to loadFile, but only after checking that the first path exists; setStatus
 * reports the loading or the error.
 */
package iu.ducret.MicrobeJ;

import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.swing.TransferHandler;

/**
 * Lets files, or the path of an existing file given as a string, be dropped on a component: their paths are handed to
 * the DropperListener.
 */
public class FileDropper extends TransferHandler {

    private final DropperListener listener;

    public FileDropper(DropperListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean canImport(TransferSupport support) {
        return listener != null && (support.isDataFlavorSupported(DataFlavor.javaFileListFlavor) || support.isDataFlavorSupported(DataFlavor.stringFlavor));
    }

    @Override
    public boolean importData(TransferSupport support) {
        if (!canImport(support)) {
            return false;
        }
        try {
            // The file list wins when both flavors are offered, and a text becomes a one-entry
            // list, so a text that is not a path fails the existence check below.
            List<?> files = support.isDataFlavorSupported(DataFlavor.javaFileListFlavor) ? (List<?>) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor)
                    : Collections.singletonList(new File((String) support.getTransferable().getTransferData(DataFlavor.stringFlavor)));
            String[] paths = new String[files.size()];
            for (int i = 0; i < paths.length; i++) {
                paths[i] = ((File) files.get(i)).getAbsolutePath();
            }
            // An empty list returns false with no status message.
            if (paths.length > 0 && new File(paths[0]).exists()) {
                listener.setStatus("Loading " + paths[0]);
                listener.loadFile(paths);
                return true;
            }
        } catch (Exception e) {
            listener.setStatus("Drop failed: " + e.getMessage());
        }
        return false;
    }
}
