package ir.bridania.iranbilling.myket;

public final class R {

    // Don't allow instantiation
    private R() {}
}
