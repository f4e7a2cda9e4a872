/*
 * Refreshes the edges of the given Yggdrasil through updateEdges on every item state change, both
 * selection and deselection.
 */
package app.simulator;

import com.talvitec.gui.yggdrasil.Yggdrasil;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public final class YggdrasilItemListener implements ItemListener {
    private Yggdrasil yggdrasil;

    public YggdrasilItemListener(Yggdrasil yggdrasil) {
		this.yggdrasil = yggdrasil;
    }

    @Override
    public final void itemStateChanged(ItemEvent event) {
    	Yggdrasil.updateEdges(yggdrasil);
    }
}
