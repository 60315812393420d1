/**
 * A modal screen over the game, opened by a script; closing it resumes the script.
 */
public final class Dialog {
   public void close() {
   }
}
