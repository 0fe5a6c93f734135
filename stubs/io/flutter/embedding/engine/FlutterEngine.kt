/*
 * Stand-in for the Flutter engine (io.flutter.embedding.engine), which no registry serves: it runs
 * no Dart code, and only holds the messenger that the app's channels are set on.
 */
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
