import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

// мелодия и подсветка после почтового сеанса (mm.conf, ключ mediactl)
class MediaControl implements StatusListener {
    Player player = null;

    /**
     * diag 1: name is a resource of the program ("audio/midi"); 0: name is a URL. Errors are
     * thrown to the caller.
     */
    public void onStatus(String name, int diag) throws Exception {
        if (diag == 1)
            player = Manager.createPlayer(getClass().getResourceAsStream(name), "audio/midi");
        else
            player = Manager.createPlayer(name);
        if (player == null)
            throw new MediaException("can't play " + name);
    }

    // 1 - играть (ошибка уходит вызвавшему), 10 - остановить и закрыть
    public void onCode(int code) {
        if (player == null) return;
        if (code == 1) {
            try {
                player.realize();
                player.prefetch();
                player.start();
            } catch (MediaException err) {
                throw new RuntimeException(err.getMessage());
            }
        } else if (code == 10) {
            // из команды Back: её работа важнее ошибки остановки
            try {
                player.stop();
            } catch (Throwable err) {
            }
            player.close();
            player = null;
        }
    }

    // мигание подсветкой, ms
    public void onState(int ms) {
        MailMan.display.flashBacklight(ms);
    }
}
