package bf;

/** Receives the actions raised by My Page sections. */
public interface MyPageActionListener {
    void onAction(MyPageAction action);

    default void onMyPageAction(MyPageAction action) {
        onAction(action);
    }
}
