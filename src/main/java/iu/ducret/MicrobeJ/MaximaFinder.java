package iu.ducret.MicrobeJ;

public class MaximaFinder {
}
