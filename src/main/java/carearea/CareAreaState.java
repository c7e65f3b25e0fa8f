package carearea;

/**
 * The care area chosen on the patient landing screen: -1 none (home), 0 the default area, above 0
 * a specific area.
 */
public class CareAreaState {

    private static int selectedCareArea = -1;

    public static void setCareArea(int careArea) {
        selectedCareArea = careArea;
    }

    public static int getSlectedCareArea() {
        return selectedCareArea;
    }
}
