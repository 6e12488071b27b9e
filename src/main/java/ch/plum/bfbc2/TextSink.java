/*
 * A 1x1 view that takes the soft keyboard's text in game and sends it on as Windows virtual-key
 * presses (a down and an up each), with the codes of MainActivity.windowsKey.
 */
package ch.plum.bfbc2;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

final class TextSink extends View {
    /** Receives one key state: MainActivity::nativeKey. */
    interface Sender { void send(int vk, boolean down); }

    private static final int VK_SHIFT = 0x10;
    private final Sender sender;
    private boolean shown;

    TextSink(Context c, Sender sender) {
        super(c);
        this.sender = sender;
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /** The keyboard button: shows the soft keyboard on the sink, or hides it when shown. */
    void toggle() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (shown) imm.hideSoftInputFromWindow(getWindowToken(), 0);
        else { requestFocus(); imm.showSoftInput(this, InputMethodManager.SHOW_FORCED); }
        shown = !shown;
    }

    @Override public boolean onCheckIsTextEditor() { return true; }

    @Override public InputConnection onCreateInputConnection(EditorInfo out) {
        out.inputType = android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        out.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        return new BaseInputConnection(this, false) {
            @Override public boolean commitText(CharSequence text, int pos) {
                for (int i = 0; i < text.length(); i++) type(text.charAt(i));
                return true;
            }
            @Override public boolean deleteSurroundingText(int before, int after) {
                for (int i = 0; i < before; i++) press(KeyEvent.KEYCODE_DEL, false);
                return true;
            }
            @Override public boolean sendKeyEvent(KeyEvent e) {
                int vk = MainActivity.windowsKey(e.getKeyCode());
                if (vk != 0) sender.send(vk, e.getAction() == KeyEvent.ACTION_DOWN);
                return true;
            }
        };
    }

    // Letters (capitals with Shift), digits, space and Enter; other characters have no key.
    private void type(char ch) {
        if (ch >= 'a' && ch <= 'z') press(KeyEvent.KEYCODE_A + ch - 'a', false);
        else if (ch >= 'A' && ch <= 'Z') press(KeyEvent.KEYCODE_A + ch - 'A', true);
        else if (ch >= '0' && ch <= '9') press(KeyEvent.KEYCODE_0 + ch - '0', false);
        else if (ch == ' ') press(KeyEvent.KEYCODE_SPACE, false);
        else if (ch == '\n') press(KeyEvent.KEYCODE_ENTER, false);
    }

    private void press(int keyCode, boolean shift) {
        int vk = MainActivity.windowsKey(keyCode);
        if (shift) sender.send(VK_SHIFT, true);
        sender.send(vk, true);
        sender.send(vk, false);
        if (shift) sender.send(VK_SHIFT, false);
    }
}
