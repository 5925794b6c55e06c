/*
 * Wraps Jetpack Navigation lookups and calls so that exceptions are logged under TAG instead of
 * thrown. The find methods return null on failure, navigateUp returns false, and the other calls
 * simply do nothing.
 */
package com.zenvira.library.helpers;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.navigation.NavController;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;

import com.zenvira.library.Log;

public class NavHelper {
    public static final String TAG = "NavHelper";

    /**
     * For an AppCompatActivity, the fragment manager is searched first for a NavHostFragment with
     * this id. If that gives null, Navigation.findNavController is tried on the activity with the
     * same id. The first lookup catches its own exceptions, so the fallback still runs.
     */
    public static NavController findNavController(Activity activity, int viewID) {
        NavController controller = null;

        try {
            if(activity instanceof AppCompatActivity) {
                controller = findNavController(((AppCompatActivity)activity).getSupportFragmentManager(), viewID);
                if(controller != null) {
                    return controller;
                }
            }

            controller = Navigation.findNavController(activity, viewID);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to find nav controller from activity: " + ex.getMessage());
        }

        return controller;
    }

    public static NavController findNavController(View v) {
        NavController controller = null;

        try {
            controller = Navigation.findNavController(v);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to find nav controller: " + ex.getMessage());
        }

        return controller;
    }

    /**
     * The fragment at the id is cast to NavHostFragment. Any other fragment type throws a
     * ClassCastException, which is caught and gives null, as does an empty container.
     */
    public static NavController findNavController(FragmentManager fm, int viewID) {
        NavController controller = null;

        try {
            NavHostFragment frag = (NavHostFragment) fm.findFragmentById(viewID);
            if(frag != null) {
                controller = frag.getNavController();
            }
        } catch (Exception ex) {
            Log.e(TAG, "Failed to find nav controller from fragment manager: " + ex.getMessage());
        }

        return controller;
    }

    /**
     * A null controller throws inside the try and is only logged.
     */
    public static void navigateTo(NavController c, int actionID, Bundle b, NavOptions o) {
        try {
            c.navigate(actionID, b, o);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to navigate: " + ex.getMessage());
        }
    }

    public static boolean navigateUp(NavController c) {
        try {
            return c.navigateUp();
        } catch (Exception ex) {
            Log.e(TAG, "Failed to navigate up: " + ex.getMessage());
        }

        return false;
    }

    public static void popBack(NavController c) {
        try {
            c.popBackStack();
        } catch (Exception ex) {
            Log.e(TAG, "Failed to pop back stack: " + ex.getMessage());
        }
    }

    /**
     * Passing inclusive true pops destID itself as well, not only the entries above it.
     */
    public static void popBackTo(NavController c, int destID) {
        try {
            c.popBackStack(destID, true);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to pop back stack: " + ex.getMessage());
        }
    }

    public static void setGraph(NavController c, int graphID) {
        setGraph(c, graphID, null);
    }

    public static void setGraph(NavController c, int graphID, Bundle args) {
        try {
            c.setGraph(graphID, args);
        } catch(Exception ex) {
            Log.e(TAG, "Failed to set graph: " + ex.getMessage());
        }
    }
}
