/*
 * Dialog button listener that dismisses the dialog whatever the id or the button pressed; the id
 * selects a branch, but every branch does the same thing.
 */
package app.ui2;

import android.content.DialogInterface;

import dorvaren.app.MainActivity;
import dorvaren.app.VideoEditorActivity;

public final class DialogDismissListener implements DialogInterface.OnClickListener {
    /**
     * Any int is accepted; values outside 0 to 4 reach the default branch.
     */
    public final int id;

    public DialogDismissListener(int i) {
        this.id = i;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The which argument is not read.
        switch (this.id) {
            case 0: {
                dialog.dismiss();
                return;
            }
            case 1:
                dialog.dismiss();
                return;
            case 2:
                dialog.dismiss();
                return;
            case 3: {
                dialog.dismiss();
                return;
            }
            case 4: {
                dialog.dismiss();
                return;
            }
            default: {
                dialog.dismiss();
                return;
            }
        }
    }
}
