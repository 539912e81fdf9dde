// Stand-in for the AgenaRisk engine API (uk.co.agena.minerva), not the real engine.
package uk.co.agena.minerva.model.extendedbn;

public class ExtendedBNException extends Exception
{
    public ExtendedBNException(String message)
    {
        super(message);
    }
}
