package com.evritro.detectstory;

public class UnityPlayerActivity extends UnityPlayerNativeActivity {
}
