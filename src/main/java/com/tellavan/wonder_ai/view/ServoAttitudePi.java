package com.tellavan.wonder_ai.view;

/**
 * Holds the listener for attitude changes of the robot's body. The control screens implement it;
 * nothing in the app reports to it yet.
 */
public class ServoAttitudePi {

    public interface ServoChangeListener {
        void onAttitudeChange(int attitude);
    }
}
