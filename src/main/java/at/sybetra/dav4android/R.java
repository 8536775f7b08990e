package at.sybetra.dav4android;

public final class R {
    private R() {
    }
}
