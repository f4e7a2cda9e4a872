/*
 * Fills the coverage statistics text component of the given Yggdrasil with the summary of the test
 * generator's coverage tracker each time the action fires.
 */
package app.simulator;

import com.talvitec.gui.yggdrasil.Yggdrasil;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class CoverageTextAction extends AbstractAction {
    private Yggdrasil yggdrasil;

    public CoverageTextAction(Yggdrasil yggdrasil) {
    	super();
		this.yggdrasil = yggdrasil;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
		Yggdrasil.getCovStatistics(yggdrasil).setText(Yggdrasil.getTestGenerator(yggdrasil).coverage.summary());
    }
}
