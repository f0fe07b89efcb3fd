/*
 * Lets a caller poll whether a piece of work has been cancelled.
 */
package app.ui;

public interface Cancellable {
	public boolean isCancelled();
}
