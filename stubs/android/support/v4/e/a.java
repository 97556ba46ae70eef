/*
 * Stand-in for the support library's preference fragment, which the app's build knew under this
 * shrunk name and which no registry serves: a support Fragment that shows an android.preference
 * screen, through the framework's PreferenceManager (whose constructor and screen methods are
 * hidden, so they are reached by reflection, as the framework's own PreferenceFragment reaches
 * them directly). Its short names are the ones the editor's fragments call: a(Bundle) onCreate,
 * b(int) addPreferencesFromResource, a() getPreferenceScreen, g() getActivity, h() getResources,
 * a(int) getString and a(int, int, Intent) onActivityResult.
 */
package android.support.v4.e;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class a extends Fragment {

	private PreferenceManager preferenceManager;
	private ListView list;

	private Object call(String name, Class<?>[] types, Object... args) {
		try {
			Method method = PreferenceManager.class.getDeclaredMethod(name, types);
			method.setAccessible(true);
			return method.invoke(preferenceManager, args);
		} catch (Exception e) {
			throw new IllegalStateException(name, e);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Constructor<PreferenceManager> constructor = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
			constructor.setAccessible(true);
			preferenceManager = constructor.newInstance(getActivity(), 100);
		} catch (Exception e) {
			throw new IllegalStateException("PreferenceManager", e);
		}
		a(savedInstanceState);
	}

	/** onCreate of the fragments that extend this one. */
	public void a(Bundle savedInstanceState) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		list = new ListView(getActivity());
		list.setId(android.R.id.list);
		PreferenceScreen screen = a();
		if (screen != null)
			screen.bind(list);
		return list;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		call("dispatchActivityDestroy", new Class<?>[0]);
	}

	/** Adds the preferences of an xml resource to the screen. */
	public void b(int preferencesResId) {
		PreferenceScreen screen = (PreferenceScreen) call("inflateFromResource",
				new Class<?>[] { Context.class, int.class, PreferenceScreen.class }, getActivity(), preferencesResId, a());
		call("setPreferences", new Class<?>[] { PreferenceScreen.class }, screen);
		if (list != null)
			screen.bind(list);
	}

	public PreferenceScreen a() {
		return (PreferenceScreen) call("getPreferenceScreen", new Class<?>[0]);
	}

	public FragmentActivity g() {
		return getActivity();
	}

	public Resources h() {
		return getResources();
	}

	public String a(int resId) {
		return getString(resId);
	}

	/** Results go to the screen's preferences (a ringtone picker, say), then to a(int, int, Intent). */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		call("dispatchActivityResult", new Class<?>[] { int.class, int.class, Intent.class }, requestCode, resultCode, data);
		a(requestCode, resultCode, data);
	}

	public void a(int requestCode, int resultCode, Intent data) {
	}
}
