package com.galsaren;

import static org.junit.Assert.assertNotNull;

import com.galsaren.base.ApplicationBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void appStarts() {
        assertNotNull(ApplicationBase.getApp());
    }
}
