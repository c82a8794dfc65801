package QuateTro;

import static SellaNia.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class ErrorPathTest {

  static Class<?> g;

  @BeforeClass
  public static void loaded() throws Exception {
    g = Pool.start("en").getClass();
    Pool.hold();
  }

  @Test
  public void playerNamesReplaceTokensAtTheEndAndSideBySide() throws Throwable {
    Object tokens = get(g, "placeholders");
    String[] names = {"You", "CPU"};
    assertEquals("Foul by You", Pool.invoke(g, "replaceTokens", "Foul by %a", tokens, names));
    assertEquals("YouCPU!", Pool.invoke(g, "replaceTokens", "%a%p!", tokens, names));
  }

  @Test
  public void aSheetWithAHighIdGrowsTheCache() throws Throwable {
    Object sheet = Pool.invoke(type("QuateTro.SpriteSheet"), "getSheet", new byte[] {(byte) 200, 0, 0, 0, 0});
    assertEquals(200, getInt(sheet, "sheetIndex"));
  }
}
