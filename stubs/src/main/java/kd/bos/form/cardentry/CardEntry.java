// Stand-in for the platform class kd.bos.form.cardentry.CardEntry: an entry shown as cards.
package kd.bos.form.cardentry;

import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid;

public class CardEntry extends AbstractGrid {

    public CardEntry(String key, IFormView view) {
        super(key, view);
    }
}
