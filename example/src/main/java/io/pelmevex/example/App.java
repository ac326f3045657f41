package io.pelmevex.example;

/** The example app's entry point, named by entryPoint in example/pom.xml. */
public class App implements Runnable {
    /**
     * The example's whole behaviour is one line printed to standard output.
     */
    public void run() {
        System.out.println("Hello from the pelmevex example app");
    }
}
