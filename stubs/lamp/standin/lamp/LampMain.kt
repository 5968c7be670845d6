// Stand-in for the fog-lamp controller, run on its own: `LampMainKt [port]` serves ws://127.0.0.1:<port>/ (default 81) until killed.
package standin.lamp

fun main(args: Array<String>) {
    val lamp = LampStandIn(port = args.firstOrNull()?.toInt() ?: 81)
    lamp.log = { println(it) }
    lamp.start()
    Runtime.getRuntime().addShutdownHook(Thread { lamp.stop() })
    println("fog-lamp stand-in on ws://127.0.0.1:${lamp.port}/ (MAC ${lamp.state.mac}, version ${lamp.state.version})")
    Thread.currentThread().join()
}
