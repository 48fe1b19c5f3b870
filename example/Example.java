import com.dorrevik.common.to.ServerInfoTO;
import com.dorrevik.common.ui.DorrevikOpenAPIManager;

import java.util.ArrayList;
import java.util.List;

/** Calls a few jobs of the Open API on the host given as the first argument and prints each answer. */
public class Example {
    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "127.0.0.1:8080";
        DorrevikOpenAPIManager manager = new DorrevikOpenAPIManager(1001, "example-secret", host, 5000);

        // A null member id goes out as an empty mid value.
        System.out.println(manager.loginForJson(null, "alice", "5e884898da28047151d0e56f8dc6292773603d0d6aabbdd62a11ef721d1542d8"));
        System.out.println(manager.getTopicList(1, 10, null));
        System.out.println(manager.addNoteToAppList(2002L, "hello"));

        List<ServerInfoTO> servers = new ArrayList<ServerInfoTO>();
        servers.add(server(1L, "north", 40, 1));
        servers.add(server(2L, "south", 85, 1));
        // The list must be non-empty, and each name must be at most 20 characters with a non-null
        // status, or the call throws.
        System.out.println(manager.sendServerStatus(1001L, servers));
    }

    private static ServerInfoTO server(Long id, String name, Integer loadRatio, Integer status) {
        ServerInfoTO server = new ServerInfoTO();
        server.setServerId(id);
        server.setName(name);
        server.setLoadRatio(loadRatio);
        server.setStatus(status);
        return server;
    }
}
