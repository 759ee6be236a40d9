package com.pritevik.classic;

//tile position X/Y with its location
class CpXY {
	 double lon;
	 double lat;
	 int X;
	 int Y;
}
