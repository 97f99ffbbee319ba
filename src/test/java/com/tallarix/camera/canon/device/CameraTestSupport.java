package com.tallarix.camera.canon.device;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Gives each test a fresh frame and stand-in camera, and stops them afterwards.
 */
abstract class CameraTestSupport {

	@TempDir
	Path dir;
	CameraFixture fx;

	@BeforeEach
	void start() throws Exception {
		fx = new CameraFixture(dir);
	}

	@AfterEach
	void stop() {
		fx.close();
	}
}
