package app.export;

/**
 * Where an {@link ExportAction} writes its output. Nothing in this app implements it.
 */
public interface ExportTarget {
}
