/*
 * Export contract: write output into a non-null target, or cancel the export.
 */
package app.export;

import androidx.annotation.NonNull;

public interface ExportAction {
    void write(@NonNull ExportTarget target);
    void cancel();
}
