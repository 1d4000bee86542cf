// Stand-in for the broker's portal, account service and trade server, which can't be had:
// runs it on its own until killed, e.g.
// mvn -q test-compile exec:java -Dexec.mainClass=standin.StandInMainKt -Dexec.classpathScope=test
package standin

fun main() {
    val standIn = StandIn.ensureRunning()
    println("stand-in running (data: ${standIn.dataDir})")
    println("  -Dng_center=${standIn.ngCenter}")
    println("  -Dupdate_url=${standIn.updateUrl}")
    println("  trade server ws://${standIn.tradeAddress}, account service http://127.0.0.1:${standIn.accountPort}/account/create")
    for (a in standIn.accounts()) {
        println("  account ${a.login} master ${a.masterPassword} investor ${a.investorPassword} (${a.name}, ${a.group})")
    }
    Runtime.getRuntime().addShutdownHook(Thread { standIn.shutdown() })
    Thread.currentThread().join()
}
