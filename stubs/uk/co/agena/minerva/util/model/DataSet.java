// Stand-in for the AgenaRisk engine API (uk.co.agena.minerva), not the real engine.
package uk.co.agena.minerva.util.model;

import java.util.ArrayList;
import java.util.List;

public class DataSet
{
    List<DataPoint> points = new ArrayList<DataPoint>();

    public void addLabelledDataPoint(String label)
    {
        this.points.add(new DataPoint(label, 0));
    }

    /**
     * The points themselves, so the engine adds valued points to this list.
     */
    public List<DataPoint> getDataPoints()
    {
        return this.points;
    }
}
