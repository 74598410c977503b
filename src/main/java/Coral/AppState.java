package Coral;

/**
 * AppState — whether the application is in the foreground: the menu takes
 * keys only while active is 1.
 */
public final class AppState {

    public static int active = 0;

    private AppState() {
    }
}
