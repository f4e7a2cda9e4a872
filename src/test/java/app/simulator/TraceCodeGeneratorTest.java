/*
 * Checks how placeholders in test code are filled in. Each test sets the testcode of edge 1, the
 * transition from B to C, then generates the code for all test cases on the event thread and
 * checks the end of the last generated text. The fixture model gives B the exit code "leave B",
 * which comes before that edge's code.
 */
package app.simulator;

import static app.simulator.YggdrasilFixture.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talvitec.gui.yggdrasil.Yggdrasil;
import com.talvitec.model.core2.Edge;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Substitution rules of the test code, through a generated trace T: A -> B -> C. */
public class TraceCodeGeneratorTest {
	private YggdrasilFixture f;
	private final ArrayList<String> codes = new ArrayList<String>();

	@Before
	public void open() throws Exception {
		f = new YggdrasilFixture(YggdrasilFixture.DECLARATIONS);
		onEdt(() -> f.yggdrasil.addQueryAction.actionPerformed(null));
	}

	@After
	public void close() throws Exception {
		if (f != null) {
			f.close();
		}
	}

	private String generate() throws Exception {
		onEdt(() -> codes.addAll(Yggdrasil.getTestGenerator(f.yggdrasil).generateAll(Yggdrasil.getTestCases(f.yggdrasil))));
		// codes keeps growing across calls, so the newest result is the last entry.
		return codes.get(codes.size() - 1);
	}

	private Edge edge(int i) {
		return f.yggdrasil.testGenerator.coverage.edges[i].getEdge();
	}

	@Test
	public void substitutesClockBoundsAndDifferences() throws Exception {
		edge(1).setProperty("testcode", "$(c,) $(c^) $(c-) $(c#) $(d-c,) $(d-c^) $(c-d#)");
		// in B: 3 <= c <= 10, d = c - [3, 4]
		assertTrue(generate().endsWith("leave B\n\n3 10 6.5 7 -4 -3 1\n\n"));
	}

	@Test
	public void keepsEscapedSubstitutionsAsText() throws Exception {
		edge(1).setProperty("testcode", "\\$(x) $(x)$(x) \\\\");
		// An escaped placeholder stays as literal text. Two adjacent $(x) give 77, because the
		// step from A to B set x to 7. The two backslashes in the text come out as one.
		assertTrue(generate().endsWith("leave B\n\n$(x) 77 \\\n\n"));
	}

	@Test
	public void marksEachFailedSubstitution() throws Exception {
		edge(1).setProperty("testcode", "$(y) $(c) $(x,) $(c%)");
		// Each placeholder that cannot be filled is wrapped in ???: the undeclared y, the clock c
		// with no suffix, the variable x with a clock suffix, and the unknown suffix %.
		assertTrue(generate().endsWith("???y??? ???c??? ???x,??? ???c%???\n\n"));
	}

	@Test
	public void keepsTheFirstResult() throws Exception {
		final String first = generate();
		edge(1).setProperty("testcode", "changed");
		// Changing the testcode after the first generation does not change the result, so the
		// first generated code is kept.
		assertEquals(first, generate());
	}
}
