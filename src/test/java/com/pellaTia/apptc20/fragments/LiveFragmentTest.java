/*
 * Checks which sessions the LIVE section lists, after sessioneAdesso moves four of
 * ProgrammaServer's sessions in time relative to now, and that tapping a row opens its session.
 */
package com.pellaTia.apptc20.fragments;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.programmaNuovo.ProgrammaServer;

import org.junit.Test;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The LIVE section, the sessions running now or starting within half an hour. */
public class LiveFragmentTest extends ProgrammaServer {

	@Test
	public void liveMostraLeSessioniInCorsoEImminenti() throws Exception {
		ContainerActivity a = programma();
		// Read against the half-hour window, 202 and 203 span the present, 204 starts at offset 20
		// and 205 at offset 40.
		sessioneAdesso(a, "202", -30, 30);
		sessioneAdesso(a, "204", 20, 60);
		sessioneAdesso(a, "205", 40, 60);
		sessioneAdesso(a, "203", -20, 20);
		sezione(a, Sezione.TipoSezione.LIVE);
		// 203 has no discussion, 205 starts later
		assertEquals(asList("Sessioni", "Scompenso cardiaco: le novità / Sala Azzurra", "Aritmie e sport / Sala Azzurra"), righe(a));
		tocca(a, "Aritmie e sport");
		assertTrue(righe(a).get(0).startsWith("Aritmie e sport"));
	}
}
