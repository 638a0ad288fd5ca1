package iu.ducret.MicrobeJ;

public class FeatureSegmentation {
}
