// Stand-in for the AgenaRisk engine API (uk.co.agena.minerva), not the real engine.
package uk.co.agena.minerva.util.model;

public class DataPoint
{
    String label;
    double value;

    public DataPoint(String label, double value)
    {
        this.label = label;
        this.value = value;
    }

    public String getLabel()
    {
        return this.label;
    }

    public double getValue()
    {
        return this.value;
    }
}
