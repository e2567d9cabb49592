// A plain stand-in for Burp Suite, the host program, which can't be had here; test code only.
// It loads the extension, hands it HTTP exchanges as Burp's tools do, prints what the extension
// logs (output to stdout, errors to stderr) and unloads it at the end. It answers only the Montoya
// calls that the extension makes; any other call throws.
package burp;

import burp.api.montoya.BurpExtension;
import burp.api.montoya.MontoyaApi;
import burp.api.montoya.core.ToolSource;
import burp.api.montoya.core.ToolType;
import burp.api.montoya.extension.Extension;
import burp.api.montoya.extension.ExtensionUnloadingHandler;
import burp.api.montoya.http.Http;
import burp.api.montoya.http.HttpService;
import burp.api.montoya.http.handler.HttpHandler;
import burp.api.montoya.http.handler.HttpRequestToBeSent;
import burp.api.montoya.http.handler.HttpResponseReceived;
import burp.api.montoya.http.handler.RequestToBeSentAction;
import burp.api.montoya.http.handler.ResponseReceivedAction;
import burp.api.montoya.internal.MontoyaObjectFactory;
import burp.api.montoya.internal.ObjectFactoryLocator;
import burp.api.montoya.logging.Logging;

import extension.MyExtension;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class StandInBurp {

  /** Every line the extension wrote to its output or error output, in order. */
  public final List<String> logged = new ArrayList<>();
  private final List<HttpHandler> httpHandlers = new ArrayList<>();
  private final List<ExtensionUnloadingHandler> unloadingHandlers = new ArrayList<>();

  public StandInBurp() {
    // Burp sets the factory behind the API's static helpers, such as continueWith, at load time.
    ObjectFactoryLocator.FACTORY = proxy(MontoyaObjectFactory.class, Map.of(
        "requestResult", a -> proxy(RequestToBeSentAction.class, Map.of("request", b -> a[0])),
        "responseResult",
        a -> proxy(ResponseReceivedAction.class, Map.of("response", b -> a[0]))));
  }

  public void load(BurpExtension extension) {
    Logging logging = proxy(Logging.class, Map.of(
        "logToOutput", a -> log(false, a[0]),
        "logToError", a -> log(true, a[0])));
    Http http = proxy(Http.class, Map.of(
        "registerHttpHandler", a -> {
          httpHandlers.add((HttpHandler) a[0]);
          return null;
        }));
    Extension ext = proxy(Extension.class, Map.of(
        "registerUnloadingHandler", a -> {
          unloadingHandlers.add((ExtensionUnloadingHandler) a[0]);
          return null;
        }));
    extension.initialize(proxy(MontoyaApi.class, Map.of(
        "logging", a -> logging, "http", a -> http, "extension", a -> ext)));
  }

  /** Hands one exchange to the extension as the given tool does; returns the last handler's answer. */
  public ResponseReceivedAction send(ToolType tool, String url, String request, String response)
      throws Exception {
    URI uri = URI.create(url);
    boolean secure = "https".equals(uri.getScheme());
    int port = uri.getPort() != -1 ? uri.getPort() : secure ? 443 : 80;
    String ipAddress = InetAddress.getByName(uri.getHost()).getHostAddress();
    HttpService service = proxy(HttpService.class, Map.of(
        "port", a -> port, "secure", a -> secure, "ipAddress", a -> ipAddress));
    ToolSource source = proxy(ToolSource.class, Map.of("toolType", a -> tool));
    HttpRequestToBeSent sent = proxy(HttpRequestToBeSent.class, Map.of(
        "httpService", a -> service, "toolSource", a -> source, "toString", a -> request));
    HttpResponseReceived received = proxy(HttpResponseReceived.class, Map.of(
        "initiatingRequest", a -> sent, "toolSource", a -> source, "toString", a -> response));
    ResponseReceivedAction answer = null;
    // Unlike Burp, which sends the request between the two calls and hands each handler's returned
    // messages to the next, this makes both calls at once per handler and ignores what they
    // return, so every handler sees the original messages.
    for (HttpHandler handler : httpHandlers) {
      handler.handleHttpRequestToBeSent(sent);
      answer = handler.handleHttpResponseReceived(received);
    }
    return answer;
  }

  public void unload() {
    unloadingHandlers.forEach(ExtensionUnloadingHandler::extensionUnloaded);
  }

  /** Arguments: groups of tool (a ToolType name), target URL, request file, response file. */
  public static void main(String[] args) throws Exception {
    StandInBurp burp = new StandInBurp();
    burp.load(new MyExtension());
    for (int i = 0; i + 3 < args.length; i += 4) {
      burp.send(ToolType.valueOf(args[i]), args[i + 1],
          Files.readString(Path.of(args[i + 2])), Files.readString(Path.of(args[i + 3])));
    }
    burp.unload();
  }

  private Object log(boolean error, Object message) {
    logged.add(String.valueOf(message));
    if (message instanceof Throwable) {
      ((Throwable) message).printStackTrace();
    } else {
      (error ? System.err : System.out).println(message);
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  private static <T> T proxy(Class<T> type, Map<String, Function<Object[], Object>> answers) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
        (self, method, args) -> {
          Function<Object[], Object> answer = answers.get(method.getName());
          if (answer == null) {
            throw new UnsupportedOperationException("Not in the Burp stand-in: " + method);
          }
          return answer.apply(args);
        });
  }
}
