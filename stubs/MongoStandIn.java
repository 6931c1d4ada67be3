// Stand-in for MongoDB, which cannot be had on this machine: mongo-java-server's in-memory server,
// started on the port of spring.data.mongodb.uri in application.yml (27017), or on the port given.
// Its data lives only while it runs. Start it as the README shows.
import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import org.slf4j.LoggerFactory;

public class MongoStandIn {
    public static void main(String[] args) throws InterruptedException {
        ((Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).setLevel(Level.INFO);
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        new MongoServer(new MemoryBackend()).bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread.currentThread().join();
    }
}
