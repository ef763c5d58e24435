package unnamed;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

final public class ToastHandler extends Handler
{
    public final LooperThread owner;

    public ToastHandler(LooperThread owner)
    {
        this.owner = owner;
    }

    public final void handleMessage(Message message)
    {
        // At most one toast is shown per 2000 ms, and a lastToastTime of 0 means none has been
        // shown yet. The message text comes from the owner, not from the message.
        if(GameBoard.lastToastTime == 0L || GameBoard.lastToastTime < System.currentTimeMillis() - 2000L)
        {
            GameBoard.lastToastTime = System.currentTimeMillis();
            GameBoard.lastToast = Toast.makeText(GameBoard.activity, owner.owner.toastText, 0);
            GameBoard.lastToast.show();
        }
    }
}
