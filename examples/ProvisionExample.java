/*
 * An example caller of the provision library: finds the provisioning server with
 * ProvisionServerInfo, connects a ProvisionSystem, prints each response line and ends after the last.
 * Run: java -cp target/classes -Dprovision.server.URL=<server locations URL> examples/ProvisionExample.java [request [arguments]]
 * request: GET_PHONE_SERVERS (the default), a number search such as GET_US_NUMBERS NY, or
 * PROVISION_SERVER with its eight fields.
 */
import provision.ProvisionServerInfo;
import provision.ProvisionSystem;

public class ProvisionExample {
    public static void main(String[] args) throws Exception {
        String[] locations = new ProvisionServerInfo().getProvisionInfo();
        if (locations.length == 0) {
            System.out.println("No provisioning server found");
            System.exit(1);
        }
        // The first location line holds a host and a port separated by whitespace; a line such as
        // "host 4000" gives host "host" and port 4000.
        String[] server = locations[0].trim().split("\\s+");
        ProvisionSystem provisionSystem = new ProvisionSystem(server[0], Integer.parseInt(server[1]));
        provisionSystem.addListener(line -> {
            System.out.println(line);
            // A line ending in _END or _SUCCESS, or any line containing _ERROR, is taken as the
            // last line of the reply and ends the program.
            if (line.endsWith("_END") || line.contains("_ERROR") || line.endsWith("_SUCCESS")) {
                System.exit(0);
            }
        });
        String request = args.length > 0 ? args[0] : "GET_PHONE_SERVERS";
        if (request.equals("GET_PHONE_SERVERS")) {
            provisionSystem.getPhoneServers();
        } else if (request.equals("PROVISION_SERVER") && args.length == 9) {
            provisionSystem.provision(args[1], args[2], args[3], args[4], args[5], args[6], args[7], args[8]);
        } else {
            // Any other request is sent as a number search, filtered by the second argument or by
            // an empty string.
            provisionSystem.getPhoneNumbers(request, args.length > 1 ? args[1] : "");
        }
    }
}
