/*
 * Calls Cosinus.cosinus(0) once, then starts Game as a sub-activity with request code 0.
 */
package net.selvania.race;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import net.selvania.race.model.Cosinus;

public class Main extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Cosinus.cosinus(0);
		Intent activityIntent = new Intent(this, Game.class);
		startActivityForResult(activityIntent, 0);
	}
}
