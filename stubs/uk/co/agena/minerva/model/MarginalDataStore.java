// Stand-in for the AgenaRisk engine API (uk.co.agena.minerva), not the real engine.
package uk.co.agena.minerva.model;

import java.util.HashMap;

import uk.co.agena.minerva.model.extendedbn.ExtendedBN;
import uk.co.agena.minerva.model.extendedbn.ExtendedNode;
import uk.co.agena.minerva.util.model.DataSet;

/**
 * The marginals of the last successful calculation.
 */
public class MarginalDataStore
{
    HashMap<ExtendedNode, DataSet> marginals = new HashMap<ExtendedNode, DataSet>();

    public MarginalDataItemList getMarginalDataItemListForNode(ExtendedBN bn, ExtendedNode node)
    {
        return new MarginalDataItemList(new MarginalDataItem(this.marginals.get(node)));
    }
}
