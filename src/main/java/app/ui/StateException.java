/*
 * Checked exception that adds nothing to Exception beyond its type.
 */
package app.ui;

public final class StateException extends Exception
{
}
