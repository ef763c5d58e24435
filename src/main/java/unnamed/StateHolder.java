package unnamed;

public final class StateHolder {
    public CStringBuffer store = new CStringBuffer();

    public StateHolder() {
        new String();
    }
}
