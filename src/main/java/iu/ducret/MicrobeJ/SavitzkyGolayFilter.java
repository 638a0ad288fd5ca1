package iu.ducret.MicrobeJ;

public class SavitzkyGolayFilter {
}
