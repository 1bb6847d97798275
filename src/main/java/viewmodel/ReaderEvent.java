package viewmodel;

/**
 * Something that happened during a chip read; the screen takes no action on it.
 */
public class ReaderEvent {
}
