/*
 * Checked exception that adds no fields or constructors to Exception.
 */
package app.ui;

public final class NodeException extends Exception
{
}
