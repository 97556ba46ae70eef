/*
 * Looks up Editor.apply by reflection once, when the class loads, so a single call site works on
 * runtimes with and without that method. A reflective call that fails also ends in commit.
 */
package net.allenia.phoneweaver.util;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class EditorCompat {

  /**
   * Null on runtimes whose Editor has no apply method.
   */
  private static final Method applyMethod = findApplyMethod();

  private static Method findApplyMethod() {
    try {
      Class<SharedPreferences.Editor> cls = SharedPreferences.Editor.class;
      return cls.getMethod("apply");
    } catch (NoSuchMethodException unused) {
      // fall through
    }
    return null;
  }

  // uses apply() when available, otherwise commit()
  public static void apply(SharedPreferences.Editor editor) {
    if (applyMethod != null) {
      try {
        applyMethod.invoke(editor);
        return;
      } catch (InvocationTargetException unused) {
        // fall through
      } catch (IllegalAccessException unused) {
        // fall through
      }
    }
    editor.commit();
  }
}
