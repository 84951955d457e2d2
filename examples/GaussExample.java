/*
 * Runs a short demonstration against the GAUSS engine. It routes this thread's engine output,
 * errors and keyboard input to the console, then passes a matrix in as a global, runs programs,
 * evaluates an expression, and defines and calls a procedure. Last, it reads a name the user
 * types.
 */
import com.calbevex.gaussApi5_0.Gauss;
import com.calbevex.gaussApi5_0.GaussMatrix;
import com.calbevex.gaussApi5_0.GaussReader;
import com.calbevex.gaussApi5_0.GaussWorkspace;

import java.io.InputStreamReader;
import java.io.PrintWriter;

/**
 * Example of the GAUSS Java API. Run it from the project root, where jgrte/ is:
 * java -cp target/classes examples/GaussExample.java
 */
public class GaussExample {
    public static void main(String[] args) {
        PrintWriter out = new PrintWriter(System.out, true);
        GaussWorkspace.addOutputWriter(out);
        GaussWorkspace.addErrorWriter(out);
        // The cons call in the last program reads its line through this reader, so it waits on
        // standard input.
        GaussWorkspace.setGaussReader(new GaussReader(new InputStreamReader(System.in)));

        GaussWorkspace ws = new GaussWorkspace("example");
        try {
            ws.setGlobal("x", new GaussMatrix(new double[][] { { 1, 2, 3 }, { 4, 5, 6 } }));
            ws.run("y = x * x + 1;\nprint y;");

            // execute hands back an array of values, and a plain expression fills only its first
            // element.
            Object[] sum = ws.execute("x + 10");
            out.println("x + 10 =" + sum[0]);

            ws.run("proc (2) = scale(m, k);\n  retp(m * k, m / k);\nendp;");
            // The procedure is declared with proc (2), so the returned array holds its two retp
            // values in order.
            Object[] scaled = ws.call("scale", new Object[] { ws.getGlobal("x"), new GaussMatrix(2) });
            out.println("scale returned" + scaled[0] + "and" + scaled[1]);

            out.println("Your name?");
            ws.run("name = cons;\nprint \"Hello \" $+ name;");
        } finally {
            // Runs in finally so the workspace is released and the engine stopped even when a
            // program throws.
            ws.dispose();
            Gauss.shutdown();
        }
    }
}
