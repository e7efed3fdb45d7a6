/*
 * Single-method contract for any object that can supply a title string.
 */
package app.ui.effects;

public interface TitleProvider {

    String getTitle();

}
