package app.connection;

public interface StaticSettingsListener {
    /**
     * height arrives in metres, with the antenna offset already added.
     */
    void onStaticSettingsSet(String pointName, int duration, boolean flagMe, boolean flagBase, double height);
}
