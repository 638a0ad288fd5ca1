package iu.ducret.MicrobeJ;

public class FeaturePlot {
}
