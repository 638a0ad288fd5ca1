package iu.ducret.MicrobeJ;

public class ParameterTester {
}
