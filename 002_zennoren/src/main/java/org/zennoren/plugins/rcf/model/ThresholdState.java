package org.zennoren.plugins.rcf.model;

public class ThresholdState {
}
