// Stand-in for the AgenaRisk engine API (uk.co.agena.minerva), not the real engine.
package uk.co.agena.minerva.model;

/**
 * A node's marginals, one item a scenario.
 */
public class MarginalDataItemList
{
    MarginalDataItem[] items;

    MarginalDataItemList(MarginalDataItem... items)
    {
        this.items = items;
    }

    public MarginalDataItem getMarginalDataItemAtIndex(int index)
    {
        return this.items[index];
    }
}
