/*
 * Holds one list row's label text, such as "ABC - place", for AirportAdapter.
 */
package doug.nasc.aircode;

public class AirportItem {
    String text;

    public AirportItem(String text) {
        super();
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
