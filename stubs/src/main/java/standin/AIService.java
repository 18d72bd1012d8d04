// Stand-in of an OpenAI-compatible chat-completions service for Neko: no model behind it, the reply comes
// from a rules file. Each line "text => reply"; the first rule whose text the prompt contains answers,
// "* => reply" answers anything. Usage: java -cp stubs-1.0-host.jar standin.AIService <port> <rules file>
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class AIService extends JsonService {
    private final List<String[]> rules = new ArrayList<>();

    public AIService(int port, List<String> ruleLines) throws IOException {
        super(port);
        for (String line : ruleLines) {
            int arrow = line.indexOf("=>");
            if (arrow > 0 && !line.startsWith("#")) rules.add(new String[]{line.substring(0, arrow).trim(), line.substring(arrow + 2).trim()});
        }
    }

    /** A request without a bearer key gets 401, as the real services answer. */
    @Override
    int answer(HttpExchange exchange, JsonObject request, JsonObject response) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) return 401;
        JsonArray messages = request.getAsJsonArray("messages");
        String prompt = messages.get(messages.size() - 1).getAsJsonObject().get("content").getAsString();
        String reply = "";
        for (String[] rule : rules) {
            if (rule[0].equals("*") || prompt.contains(rule[0])) {
                reply = rule[1];
                break;
            }
        }
        System.out.println("[ai] prompt: " + prompt.replace("\n", " | "));
        System.out.println("[ai] reply: " + reply);
        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        message.addProperty("content", reply);
        JsonObject choice = new JsonObject();
        choice.add("message", message);
        JsonArray choices = new JsonArray();
        choices.add(choice);
        response.add("choices", choices);
        return 200;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.out.println("Usage: java -cp stubs-1.0-host.jar standin.AIService <port> <rules file>");
            return;
        }
        AIService service = new AIService(Integer.parseInt(args[0]), Files.readAllLines(Path.of(args[1])));
        System.out.println("AI stand-in on http://localhost:" + service.port() + "/");
    }
}
