// Stand-in for the AgenaRisk engine API (uk.co.agena.minerva), not the real engine.
package uk.co.agena.minerva.model.extendedbn;

/**
 * A state's id is its index in its node.
 */
public class ExtendedState
{
    int id;
    NameDescription name;

    ExtendedState(int id, String name)
    {
        this.id = id;
        this.name = new NameDescription(name);
    }

    public int getId()
    {
        return this.id;
    }

    public NameDescription getName()
    {
        return this.name;
    }

    public int getConnStateIndex()
    {
        return this.id;
    }
}
